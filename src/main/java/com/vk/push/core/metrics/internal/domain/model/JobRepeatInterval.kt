package com.vk.push.core.metrics.internal.domain.model

/**
 * Period of the send job, in milliseconds as JobInfo.Builder.setPeriodic takes it.
 */
@JvmInline
value class JobRepeatInterval(val millis: Long)
