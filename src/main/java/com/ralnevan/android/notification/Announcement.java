package com.ralnevan.android.notification;

/**
 * One announcement of the scrolling ticker: its text, coloured with <#RRGGBBAA>..</#RRGGBBAA>
 * marks, and the dashboard link of its button (null for none).
 */
public class Announcement {

	/**
	 * Null until set. The colour marks stay in the text; nothing here strips them.
	 */
	private String content = null;

	private String href = null;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getHref() {
		return href;
	}

	public void setHref(String href) {
		this.href = href;
	}
}
