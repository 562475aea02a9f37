/*
 * Gets a picture from the camera or gallery, makes it square and no larger than 768 pixels, and
 * passes the result's Uri to a Handler as message 191 under the key "imageUri". getImage shows a
 * two-item chooser and sendCamReq opens the camera directly. The host Activity must forward the
 * results to doActivityResult on the same instance, because mImageCaptureUri and mImageCropUri
 * keep state across these round trips. For camera and gallery results, doCrop starts the first
 * activity that handles the crop intent. If there is none, it crops and scales the image itself
 * and writes a JPEG under basePath. Static helpers scale, crop and save bitmaps.
 */
package com.ralnevan.android.cn.datauploader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.widget.ArrayAdapter;

import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.cn.RalnevanResource;
import com.ralnevan.android.utils.MLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

public class ImageCropHelper {

	/**
	 * Request codes; doActivityResult routes results by these values.
	 */
	public static final int CROP_BY_SYS   = 92;   // 系统裁剪
	public static final int PICK_FROM_CAMERA = 91 ;// 从相机获取图片
	public static final int PICK_FROM_FILE = 93;
	/**
	 * Source image: set when the camera is launched or from the gallery result, then read by
	 * doCrop.
	 */
	private Uri mImageCaptureUri;
	/**
	 * Final image Uri sent to the handler; may be null when the source could not be decoded or
	 * saved.
	 */
	private Uri mImageCropUri;
	private static final int MAX_PIC_HEIGHT = 768;
	private static final int MAX_PIC_WIDTH = 768;
	Activity mActivity;
	Handler mHandler;
	
	/**
	 * Field initialisers run before this body, so basePath is already set when the crop directory
	 * is created.
	 */
	public ImageCropHelper(Activity activity, Handler handler) {
		mActivity = activity;
		mHandler = handler;
		File file = new File(basePath);
		if (!file.exists()) {
			file.mkdirs();
		}
	}
	
	public Uri getmImageCropUri() {
		return mImageCropUri;
	}
	
	public void getImage() {
		final String [] items = new String[] {RalnevanResource.getInstance().getString("mbga_ImageCropHelper_camera"),RalnevanResource.getInstance().getString("mbga_ImageCropHelper_album")};
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(mActivity, android.R.layout.select_dialog_item,items);
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		
		builder.setTitle(RalnevanResource.getInstance().getString("mbga_ImageCropHelper_picSelect"));
		builder.setAdapter( adapter, new DialogInterface.OnClickListener() {
			public void onClick( DialogInterface dialog, int item ) {
				// Item 0 is the camera; any other index opens the gallery chooser.
				if ( item == 0 ) { // 照相
					Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
					String filename = "tmp_avatar_" + String.valueOf(System.currentTimeMillis()) + ".jpg";
					// The millisecond timestamp in the name keeps successive captures from
					// overwriting each other.
					mImageCaptureUri = Uri.fromFile(new File(basePath + filename));
			   	 	intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
			   	 	
			   	 	try {
			   	 		intent.putExtra("return-data", true);
						// If no camera app handles the intent, the exception is only printed and
						// no message reaches the handler.
						mActivity.startActivityForResult(intent, PICK_FROM_CAMERA);
			   	 	} catch (ActivityNotFoundException e) {
			   	 		e.printStackTrace();
				   	}
				} 
				else { // 从文件中选取图片
					Intent intent = new Intent();
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);
					mActivity.startActivityForResult(Intent.createChooser(intent, RalnevanResource.getInstance().getString("mbga_ImageCropHelper_picSelect")), PICK_FROM_FILE);
				}
			}
		});
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Uris whose path starts with /external/images are resolved through MediaStore's DATA column.
	 * Others return their path as is, so a file Uri for /sdcard/a.jpg gives /sdcard/a.jpg.
	 */
	public String getFilePath(Uri uri) {
		String filePath = uri.getPath();
		if(uri.getPath().startsWith("/external/images")) {
			filePath = this.getRealPathFromURI(uri);
		}
		return filePath;
	}
	private String getRealPathFromURI(Uri contentUri) {
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = mActivity.managedQuery(contentUri, proj, null, null, null);
        int column_index = 
                cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }
	
	public void doActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results return here without any handler message.
		if (resultCode != Activity.RESULT_OK) return;
		switch (requestCode){
		case PICK_FROM_CAMERA:
        {
      	// mImageCaptureUri was already set when the camera was launched.
      	doCrop();     	  
       	break;
        }  
		case PICK_FROM_FILE :
	    {
	          mImageCaptureUri = data.getData(); 
	          doCrop();
	          break;
	   }
		case CROP_BY_SYS:
		{
			// The crop activity wrote to mImageCropUri. If either side is over 768, the file is
			// scaled and overwritten at its resolved path. The message is sent either way.
			Bitmap photo = getBitmapFromUri(mImageCropUri);
			if (photo != null && (photo.getWidth() > MAX_PIC_WIDTH || photo.getHeight() > MAX_PIC_HEIGHT)) {
				photo = scaleBitmap(photo, MAX_PIC_WIDTH, MAX_PIC_HEIGHT);
				File finalFile = saveBmpToSd(photo,  new File(getFilePath(mImageCropUri)));
				if (finalFile != null) {
					mImageCropUri = Uri.fromFile(finalFile);
				}
			}
			
			Message msg = new Message();
			msg.what = 191; // picked image is ready
			Bundle dataBundle = new Bundle();
			dataBundle.putParcelable("imageUri", mImageCropUri);
			msg.setData(dataBundle);
			mHandler.sendMessage(msg);
			break;
		}
		}
	}
	
	/**
	 * 系统裁剪功能
	 */
	private void doCrop() {
	    Intent intent = new Intent("com.android.camera.action.CROP");
	    intent.setType("image/*");

	    List<ResolveInfo> list = mActivity.getPackageManager().queryIntentActivities( intent, 0 );

	    int size = list.size();

	    // With no crop activity installed, the crop is done in process.
	    if (size == 0) {
	    	Bitmap photo = getBitmapFromUri(mImageCaptureUri);
	    	if (photo != null) {
				// Any side over 768 or a non-square image goes through imageCrop. For example,
				// 500x600 becomes a 500x500 centre square scaled up to about 768x768. An image
				// that is already square and no larger than 768 is reused as is.
				if (photo.getWidth() > MAX_PIC_WIDTH 
						|| photo.getHeight() > MAX_PIC_HEIGHT
						|| photo.getHeight() != photo.getWidth()) {
					photo = imageCrop(photo, MAX_PIC_WIDTH);
					String filename = "tmp_crop_" + String.valueOf(System.currentTimeMillis()) + ".jpg";
			    	File finalFile = saveBmpToSd(photo, filename, basePath);
			    	if (finalFile != null) {
						mImageCropUri = Uri.fromFile(finalFile);
			    	} else {
			    		mImageCropUri = null;
			    	}
				} else {
					mImageCropUri = mImageCaptureUri;
				}
	    	} else {
	    		mImageCropUri = null;
	    	}
	    	Message msg = new Message();
			msg.what = 191; // picked image is ready
			Bundle dataBundle = new Bundle();
			dataBundle.putParcelable("imageUri", mImageCropUri);
			msg.setData(dataBundle);
			mHandler.sendMessage(msg);
	    } else {
           intent.setData(mImageCaptureUri);
           // Asks for a 1:1 crop written to the EXTRA_OUTPUT file rather than returned as data.
           intent.putExtra("crop", "true");
           intent.putExtra("aspectX", 1);
       	   intent.putExtra("aspectY", 1);
           intent.putExtra("scale", true);    
           intent.putExtra("return-data", false);

           String filename = "tmp_crop_" + String.valueOf(System.currentTimeMillis()) + ".jpg";
           mImageCropUri = Uri.fromFile(new File(basePath + filename));
           intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCropUri);

           intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

           //We only support only one package support crop
           Intent i        = new Intent(intent);
           // Only the first matching activity is used, and it is launched explicitly so no chooser
           // is shown.
           ResolveInfo res = list.get(0);
	           
           i.setComponent( new ComponentName( res.activityInfo.packageName, res.activityInfo.name));

           mActivity.startActivityForResult(i, CROP_BY_SYS); 
	    }
	
}

	/**
	 * 外部request camera
	 */
	public void sendCamReq() {
		// Unlike getImage, the capture file goes in the external storage root, not in basePath.
		Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
	    
		// 临时文件
		mImageCaptureUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(),
	    		"tmp_avatar_" + String.valueOf(System.currentTimeMillis()) + ".jpg"));
	    intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
	    
	    try {
	    	intent.putExtra("return-data", true);
			mActivity.startActivityForResult(intent, PICK_FROM_CAMERA);
	    } catch (ActivityNotFoundException e) {
	    	e.printStackTrace();
	    }
	}
	
	private Bitmap getBitmapFromUri(Uri uri) {
		Bitmap photo = null;
		try {
			photo = MediaStore.Images.Media.getBitmap(mActivity.getContentResolver(), uri);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return photo;
	}
	
	/**
	 * Width is checked first, and the other side follows the same ratio. With max 768, 1536x1000
	 * gives ratio 2 and becomes 768x500, and 600x1200 gives ratio 1.5625 and becomes 384x768.
	 * Images within both bounds come back unchanged.
	 */
	public static Bitmap scaleBitmap(Bitmap bitmap, int max_width, int max_height) {
		int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int newWidth = w;
        int newHeight = h;
        	
        if (w > max_width || h > max_height) { 
        	if (w > max_width) {
        		newWidth = max_width;
        		double ratio = w * 1.0 / max_width;
        		newHeight = (int)(Math.floor(h / ratio));
        	} else if (h > max_height) {
        		newHeight = max_height;
        		double ratio = h * 1.0 / max_height;
        		newWidth = (int)(Math.floor(w / ratio));
        	}
        	bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);
        }
        return bitmap;
    }
	
	/**
	 * Takes the centred square of side min(w, h) and scales it to max_side. For 1000x600: wh =
	 * 600, retX = 200, retY = 0, scale = 768/600 = 1.28, giving about 768x768. Smaller squares are
	 * scaled up.
	 */
	public static Bitmap imageCrop(Bitmap bitmap, int max_side) {
		int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int wh;
        
        if (w > h) {
        	wh = h;
        } else {
        	wh = w;
        }
        
        int retX = w > h ? (w - h) / 2 : 0;
        int retY = w > h ? 0 : (h - w) / 2;
        
		Matrix matrix = new Matrix();
        float scaleSize = max_side * 1.0f /  wh;
		matrix.setScale(scaleSize, scaleSize);
		Bitmap cropped0 = Bitmap.createBitmap(bitmap, retX, retY, wh, wh, matrix, false);
		return cropped0;
    }
	
	/**
	 * 保存到sd里
	 */
	public static File saveBmpToSd(Bitmap bm, String filename, String dir) {
		// dir is joined to filename with no separator, so it must end in one, as basePath does.
		// Returns the file on success, or null for a null bitmap or an I/O failure.
		if(bm == null) {
			MLog.w("@@ImageSave", " trying to savenull bitmap");
			return null;
		}	
		File file = new File(dir  + filename);
		try {
			file.createNewFile();
			OutputStream outStream = new FileOutputStream(file);
			bm.compress(Bitmap.CompressFormat.JPEG, 90, outStream);
			outStream.flush();
			outStream.close();
			file.setLastModified(System.currentTimeMillis());
			MLog.i("@@ImageSave", "Image saved to sd");
			return file;
		} catch (FileNotFoundException e) {
			MLog.w("@@ImageSave", "FileNotFoundException");
		} catch (IOException e) {
			MLog.w("@@ImageSave", "IOException");
		}
		return null;
	}
	
	/**
	 * Writes JPEG at quality 90 over the given file, replacing its contents. Returns null on a
	 * null bitmap or an I/O failure.
	 */
	public static File saveBmpToSd(Bitmap bm, File file) {
		if(bm == null) {
			MLog.w("@@ImageSave", " trying to savenull bitmap");
			return null;
		}	
		try {
			OutputStream outStream = new FileOutputStream(file);
			bm.compress(Bitmap.CompressFormat.JPEG, 90, outStream);
			outStream.flush();
			outStream.close();
			file.setLastModified(System.currentTimeMillis());
			MLog.i("@@ImageSave", "Image saved to sd");
			return file;
		} catch (FileNotFoundException e) {
			MLog.w("@@ImageSave", "FileNotFoundException");
		} catch (IOException e) {
			MLog.w("@@ImageSave", "IOException");
		}
		return null;
	}
	
	private static final int THUMB_PIC_WIDTH = 60;
	private static final int THUMB_PIC_HEIGHT = 60;
	/**
	 * Ends with a separator, because callers append a file name directly.
	 */
	String basePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + GlobalVAR.TOKEN_PATH + File.separator + "crop" + File.separator;
}
