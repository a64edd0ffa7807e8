package com.taldevo.server.protocols;

parcelable AudioFormat;
