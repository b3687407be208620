package com.pelvador.ims.message;

/**
 * The body of an IVHMessage, implemented by callers: getBodyStr() is sent as it is.
 */
public interface IBody {
    String getBodyStr();
}
