/*
 * A plain stand-in for Google Play services (which needs the device's Play services app),
 * written for this project.
 */
package com.google.android.gms.common.api;

import android.content.Context;

/**
 * Client of the Play services APIs; it only keeps the context the APIs answer from.
 */
public class GoogleApiClient {

	private final Context context;

	private GoogleApiClient(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	/**
	 * Nothing to connect to: the stand-in APIs answer locally.
	 */
	public void connect() {
	}

	public void disconnect() {
	}

	public static class Builder {
		private final Context context;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder addApi(Object api) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(context);
		}
	}
}
