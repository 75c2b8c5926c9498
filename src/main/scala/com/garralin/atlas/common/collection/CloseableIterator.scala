package com.garralin.atlas.common.collection

import java.io.Closeable

/**
 * 可关闭的迭代器
 */
trait CloseableIterator[T] extends Iterator[T] with Closeable
