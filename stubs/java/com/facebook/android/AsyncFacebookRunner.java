// Stand-in for the old Facebook SDK's AsyncFacebookRunner: holds the Facebook it runs for.
package com.facebook.android;

public class AsyncFacebookRunner {
	private Facebook fb;

	public AsyncFacebookRunner(Facebook fb) {
		this.fb = fb;
	}
}
