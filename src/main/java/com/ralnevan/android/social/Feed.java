package com.ralnevan.android.social;

/**
 * An activity feed entry posted by Feeds.
 */
public class Feed {
	private String mTitle;
	private String mContent;
	private String mImageUrl;
	private String mLinkText;

	/**
	 * Values are stored as given; nothing here rejects a null.
	 */
	public Feed(String title, String content, String imageUrl, String linkText) {
		mTitle = title;
		mContent = content;
		mImageUrl = imageUrl;
		mLinkText = linkText;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getContent() {
		return mContent;
	}

	public String getImageUrl() {
		return mImageUrl;
	}

	public String getLinkText() {
		return mLinkText;
	}
}
