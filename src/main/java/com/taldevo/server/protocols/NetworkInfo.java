package com.taldevo.server.protocols;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The peer of a connection and the connection's status (1 connected, 2 disconnected, 4 paused).
 * Parcel field order is peerAddress, status.
 */
public class NetworkInfo implements Parcelable {
	public String peerAddress;

	public int status;

	public NetworkInfo() {}

	private NetworkInfo(Parcel p) {
		peerAddress = p.readString();
		status = p.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int f) {
		out.writeString(peerAddress);
		out.writeInt(status);
	}

	public static final Parcelable.Creator<NetworkInfo> CREATOR = new Parcelable.Creator<NetworkInfo>() {
		public NetworkInfo createFromParcel(Parcel p) {
			return new NetworkInfo(p);
		}

		public NetworkInfo[] newArray(int size) {
			return new NetworkInfo[size];
		}
	};
}
