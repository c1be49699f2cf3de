/*
 * Sealed error family for metrics failures; the private constructor leaves only the three nested
 * subclasses, where SaveMetricsEventError never carries a cause and MetricsDbError always needs
 * one.
 */
package com.vk.push.core.metrics

public sealed class MetricsException private constructor(
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause) {

    public class SaveMetricsEventError(message: String) : MetricsException(
        message = message,
        cause = null,
    )

    public class NetworkError(message: String, cause: Throwable? = null) : MetricsException(
        message = message,
        cause = cause,
    )

    public class MetricsDbError(
        message: String,
        cause: Throwable,
    ) : MetricsException(message = message, cause = cause)
}
