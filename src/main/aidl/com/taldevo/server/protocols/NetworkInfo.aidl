package com.taldevo.server.protocols;

parcelable NetworkInfo;
