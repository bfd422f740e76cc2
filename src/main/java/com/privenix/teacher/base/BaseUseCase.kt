package com.privenix.teacher.base

/**
 * S must be non-null; generic order is input, result, status.
 */
abstract class BaseUseCase<P, R, S : Any> //P: 输入的参数 R: 返回结果 S: 内部status类型
