/*
 * Defines the platform's unchecked exception types. Each is a case class whose only field is the
 * message passed to RuntimeException, so two instances of the same type with equal messages
 * compare equal.
 */
package com.garralin.atlas.common.error

// 平台统一的运行时异常，均由一条消息构成

case class IoException(message: String) extends RuntimeException(message)

case class VerificationException(message: String) extends RuntimeException(message)

case class NotFoundException(message: String) extends RuntimeException(message)

case class NotSupportException(message: String) extends RuntimeException(message)

case class NotImplementedException(message: String) extends RuntimeException(message)

case class ParamException(message: String) extends RuntimeException(message)

case class ExistException(message: String) extends RuntimeException(message)

case class NotEqualException(message: String) extends RuntimeException(message)

case class NotMatchException(message: String) extends RuntimeException(message)
