/*
 * Holds one input event as a type code plus four int parameters and packs them into a Parcel for
 * cross-process transfer.
 */
package com.taldevo.server.protocols;

import android.os.Parcel;
import android.os.Parcelable;

public class InputEvent implements Parcelable {
	private int type;
	private int param1;
	private int param2;
	private int param3;
	private int param4;

	public InputEvent() {
	}

	/**
	 * Must read type, then param1 to param4, in exactly the order writeToParcel writes them, or
	 * values land in the wrong fields.
	 */
	private InputEvent(Parcel p) {
		type = p.readInt();
		param1 = p.readInt();
		param2 = p.readInt();
		param3 = p.readInt();
		param4 = p.readInt();
	}
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int f) {
		out.writeInt(type);
		out.writeInt(param1);
		out.writeInt(param2);
		out.writeInt(param3);
		out.writeInt(param4);
	}

	public static final Parcelable.Creator<InputEvent> CREATOR
	= new Parcelable.Creator<InputEvent>() {
		public InputEvent createFromParcel(Parcel p) {
			return new InputEvent(p);
		}

		public InputEvent[] newArray(int size) {
			return new InputEvent[size];
		}
	};
}
