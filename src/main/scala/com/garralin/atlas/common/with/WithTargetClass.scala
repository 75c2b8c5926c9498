/*
 * Casts a value to a target type before running a function on it, and throws NotSupportException
 * naming both classes when the runtime class does not match. The target type comes either from an
 * explicit type argument or from the function's parameter type.
 */
package com.garralin.atlas.common.`with`

import com.garralin.atlas.common.error.NotSupportException

import scala.reflect.ClassTag

/**
 * 将对象转为目标类型后执行，类型不符时抛出NotSupportException。
 * 两种写法：WithTargetClass[T](obj){t => ...} 与 WithTargetClass(obj){t: T => ...}
 */
object WithTargetClass {
  def apply[T](obj: Any): TargetClassApply[T] = new TargetClassApply[T](obj)

  def apply(obj: AnyRef): TargetClassInfer = new TargetClassInfer(obj)

  private def cast[T, R](obj: Any, f: T => R)(implicit ct: ClassTag[T]): R = obj match {
    // The ClassTag makes this a runtime class check. Generic type arguments are erased, so only
    // the outer class is checked.
    case target: T => f(target)
    // A null value never matches and is reported as "null".
    case _ => throw NotSupportException(s"不支持当前类型:${if (obj == null) "null" else obj.getClass.getName},需要:${ct.runtimeClass.getName}")
  }

  class TargetClassApply[T](obj: Any) {
    def apply[R](f: T => R)(implicit ct: ClassTag[T]): R = cast(obj, f)
  }

  /**
   * 目标类型由函数参数的类型给出
   */
  class TargetClassInfer(obj: AnyRef) {
    def apply[T, R](f: T => R)(implicit ct: ClassTag[T]): R = cast(obj, f)
  }
}
