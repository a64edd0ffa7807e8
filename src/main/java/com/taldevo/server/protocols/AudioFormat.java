/*
 * Carries audio stream parameters (codec, sampling rate, bit rate, channel count) as plain ints. A
 * Parcel carries them across processes, for example to connection listeners.
 */
package com.taldevo.server.protocols;

import android.os.Parcel;
import android.os.Parcelable;

public class AudioFormat implements Parcelable {
	public int codec;

	public int samplingRate;

	public int bitRate;

	public int channels;

	public AudioFormat() {}

	/**
	 * Reads fields in the same order that writeToParcel writes them, sampling rate first, which
	 * differs from declaration order. Changing either order alone scrambles the values.
	 */
	private AudioFormat(Parcel p) {
		samplingRate = p.readInt();
		codec = p.readInt();
		bitRate = p.readInt();
		channels = p.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int f) {
		out.writeInt(samplingRate);
		out.writeInt(codec);
		out.writeInt(bitRate);
		out.writeInt(channels);
	}

	public static final Parcelable.Creator<AudioFormat> CREATOR = new Parcelable.Creator<AudioFormat>() {
		public AudioFormat createFromParcel(Parcel p) {
			return new AudioFormat(p);
		}

		public AudioFormat[] newArray(int size) {
			return new AudioFormat[size];
		}
	};
}
