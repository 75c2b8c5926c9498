/*
 * Adds writeString to StandardOutput, which always encodes the string as UTF-8 rather than in the
 * platform default charset.
 */
package com.garralin.atlas.common

import java.nio.charset.StandardCharsets

package object io {

  /**
   * 标准输出流的扩展
   */
  implicit class RichStandardOutput(output: StandardOutput) {
    def writeString(str: String): Unit = output.write(str.getBytes(StandardCharsets.UTF_8))
  }
}
