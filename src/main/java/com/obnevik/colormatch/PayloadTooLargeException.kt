package com.obnevik.colormatch

import java.io.IOException

/**
 * A response body, declared or read, went past maxBytes.
 */
class PayloadTooLargeException(maxBytes: Int) : IOException("响应超过 $maxBytes 字节")
