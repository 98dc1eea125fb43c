/* Stand-in for the billing client's Purchase (see IabHelper.java). */
package ru.mirilia.radiowidget.trivialdrive;

public class Purchase {
	private final String developerPayload;

	Purchase(String developerPayload) {
		this.developerPayload = developerPayload;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}
}
