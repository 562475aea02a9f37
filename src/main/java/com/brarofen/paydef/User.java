package com.brarofen.paydef;

/**
 * The logged-in pay account: uid, nick (the account's user name), username (its email) and the
 * token the pay server issued at login.
 */
public class User {
	/**
	 * This is boxed, so it stays null until setUid runs, and unboxing it before then throws.
	 */
	private Long uid;
	private String nick;
	private String username;
	/**
	 * The token is issued by the pay server at login. toString leaves it out so it never reaches
	 * the log.
	 */
	private String token;

	public Long getUid() {
		return uid;
	}

	public void setUid(Long uid) {
		this.uid = uid;
	}

	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	/** The token stays out of the text, which is logged. */
	@Override
	public String toString() {
		return "User{uid=" + uid + ", nick=" + nick + ", username=" + username + "}";
	}
}
