package com.dortevex.life.core;

import org.jivesoftware.smack.packet.IQ;

// <iq type='set'><query xmlns='urn:xmpp:account:reset' username='13800000000' password='new' type='phoneNumber'/></iq> -> empty result, or error
/**
 * Sets a new password for an account, sent on a connection that is not logged in.
 */
public class AccountReset extends IQ {
	private final String mUsername;
	private final String mPassword;
	private final String mAccountType;

	public AccountReset(String username, String password, String accountType) {
		super("query", "urn:xmpp:account:reset");
		setType(Type.set);
		mUsername = username;
		mPassword = password;
		mAccountType = accountType;
	}

	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
		xml.attribute("username", mUsername);
		xml.attribute("password", mPassword);
		xml.attribute("type", mAccountType);
		xml.setEmptyElement();
		return xml;
	}
}
