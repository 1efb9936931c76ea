// Stand-in for Google's User Messaging Platform (consent for ads), which no registry here
// serves: it answers as for a user who has already answered, where privacy options are required.
package com.google.android.ump;

public class ConsentRequestParameters {
	public static class Builder {
		public ConsentRequestParameters build() {
			return new ConsentRequestParameters();
		}
	}
}
