package com.taldevo.server.internal.protocols;

interface IWiVu {
}
