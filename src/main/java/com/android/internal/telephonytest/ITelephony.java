/*
 * Every call crosses into the telephony service's process and can fail with RemoteException, which
 * each caller must catch or pass on.
 */
package com.android.internal.telephonytest;

import android.os.RemoteException;

/**
 * The project's own interface to the telephony service, as the in-call screens use it to silence,
 * answer or end the ringing call.
 */
public interface ITelephony
{

	void silenceRinger() throws RemoteException;

	void answerRingingCall() throws RemoteException;

	void endCall() throws RemoteException;
}
