// Stand-in for Play services' CancellationTokenSource: its token is the platform CancellationSignal
// that the location request it is handed to listens on, so cancel() ends that request.
package com.google.android.gms.tasks;

import android.os.CancellationSignal;

public class CancellationTokenSource {
	private final CancellationSignal token = new CancellationSignal();

	public CancellationSignal getToken() { return token; }
	public void cancel() { token.cancel(); }
}
