/* Stand-in for React Native's wrapper of an exception thrown by an Executor. */
package com.facebook.react.runtime.internal.bolts

class ExecutorException(e: Exception) : RuntimeException("An exception was thrown by an Executor", e)
