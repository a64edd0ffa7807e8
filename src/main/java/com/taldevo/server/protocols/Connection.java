/*
 * Wraps a remote IConnection binder. Network info, suspend, resume and disconnect calls pass
 * straight through: remote failures become IllegalStateException, and a zero status becomes
 * IOException. The constructor registers one binder stub with the remote side, and that stub
 * passes each video, audio or network change on to every local listener added here. Equality and
 * hash code follow the remote binder, so two wrappers around the same binder compare equal.
 */
package com.taldevo.server.protocols;

import android.os.RemoteException;

import com.taldevo.server.internal.protocols.IConnection;
import com.taldevo.server.internal.protocols.IOnConnectionChangedListener;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

public class Connection {

	private IConnection mConnection;
	private CopyOnWriteArrayList<OnConnectionChangedListener> mOnConnectionChangedListeners;
	/**
	 * Each dispatch reads the list field once into a local and iterates that one snapshot.
	 * CopyOnWriteArrayList lets listeners be added or removed mid-dispatch without
	 * ConcurrentModificationException. A null list means no listener was ever added.
	 */
	private IOnConnectionChangedListener mOnConnectionChangedListener = new IOnConnectionChangedListener.Stub() {
		@Override
		public void onVideoParametersChanged(VideoFormat params) {
			CopyOnWriteArrayList<OnConnectionChangedListener> list = mOnConnectionChangedListeners;
			if (list != null && list.size() > 0) {
				for (OnConnectionChangedListener listener : list) {
					listener.onVideoParametersChanged(params);
				}
			}
		}

		@Override
		public void onAudioParametersChanged(AudioFormat params) {
			CopyOnWriteArrayList<OnConnectionChangedListener> list = mOnConnectionChangedListeners;
			if (list != null && list.size() > 0) {
				for (OnConnectionChangedListener listener : list) {
					listener.onAudioParametersChanged(params);
				}
			}
		}

		@Override
		public void onConnectionParametersChanged(NetworkInfo info) {
			CopyOnWriteArrayList<OnConnectionChangedListener> list = mOnConnectionChangedListeners;
			if (list != null && list.size() > 0) {
				for (OnConnectionChangedListener listener : list) {
					listener.onConnectionParametersChanged(info);
				}
			}
		}
	};

	@SuppressWarnings("unused")
	private Connection() {
	}

	public Connection(IConnection connection) {
		mConnection = connection;
		try {
			// Registration happens at construction, so change events can arrive as soon as this
			// returns. Any that arrive before a listener is added are dropped.
			mConnection.addOnConnectionChangedListener(mOnConnectionChangedListener.asBinder());
		} catch (RemoteException ex) {
			throw new IllegalStateException(ex);
		}
	}

	public NetworkInfo getNetworkInfo() {
		try {
			return mConnection.getNetworkInfo();
		} catch (RemoteException ex) {
			throw new IllegalStateException(ex);
		}
	}

	public void suspend() throws IOException {
		int ret;
		try {
			ret = mConnection.suspend();
		} catch (RemoteException ex) {
			throw new IllegalStateException(ex);
		}
		// A status of zero is the failure signal; any nonzero value returns normally.
		if (ret == 0) {
			throw new IOException("Unable to suspend, error " + ret);
		}
	}

	public void resume() throws IOException {
		int ret;
		try {
			ret = mConnection.resume();
		} catch (RemoteException ex) {
			throw new IllegalStateException(ex);
		}
		if (ret == 0) {
			throw new IOException("Unable to resume, error " + ret);
		}
	}

	public void disconnect() throws IOException {
		int ret;
		try {
			ret = mConnection.disconnect();
		} catch (RemoteException ex) {
			throw new IllegalStateException(ex);
		}
		if (ret == 0) {
			throw new IOException("Unable to disconnect, error " + ret);
		}
	}

	public void addOnConnectionChangedListener(final OnConnectionChangedListener listener) {
		// The list is created on first add. Duplicates are kept, so a listener added twice is
		// notified twice.
		if (mOnConnectionChangedListeners == null) {
			mOnConnectionChangedListeners = new CopyOnWriteArrayList<>();
		}
		mOnConnectionChangedListeners.add(listener);
	}

	public void removeOnConnectionChangedListener(final OnConnectionChangedListener listener) {
		if (mOnConnectionChangedListeners != null) {
			mOnConnectionChangedListeners.remove(listener);
		}
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof Connection) {
			Connection c = (Connection) o;
			// Compares the underlying binders rather than the wrappers, matching hashCode below.
			return c.getService().asBinder().equals(getService().asBinder());
		}
		return false;
	}

	@Override
	public int hashCode() {
		return getService().asBinder().hashCode();
	}

	public interface OnConnectionChangedListener {
		void onConnectionParametersChanged(NetworkInfo params);
		void onVideoParametersChanged(VideoFormat format);
		void onAudioParametersChanged(AudioFormat format);
	}

	public IConnection getService() {
		return mConnection;
	}
}
