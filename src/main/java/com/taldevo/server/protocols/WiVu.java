/*
 * Protocol subtype chosen when the extensions binder reports the IWiVu descriptor; all its
 * behaviour comes from Protocol.
 */
package com.taldevo.server.protocols;

import com.taldevo.server.internal.protocols.IProtocol;
import com.taldevo.server.internal.protocols.IWiVu;

public class WiVu extends Protocol {

	WiVu(IProtocol protocol, IWiVu wivuProtocol) {
		super(protocol);
	}

}
