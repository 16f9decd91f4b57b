package com.raldelix;

import java.util.regex.Pattern;

/**
 * Checks the form of an email address: a local part, "@", and a domain with a dot.
 */
public class EmailValidator {

	private static final Pattern EMAIL_PATTERN = Pattern.compile(
			"^[_A-Za-z0-9-+]+(\\.[_A-Za-z0-9-+]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$");

	public boolean validate(String email) {
		return EMAIL_PATTERN.matcher(email).matches();
	}
}
