package com.taldevo.server.protocols;

parcelable VideoFormat;
