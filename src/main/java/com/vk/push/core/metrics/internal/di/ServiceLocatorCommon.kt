/*
 * Builds and caches the object graph of the metrics pipeline, creating each piece lazily on its
 * first read. Reading metricsClient builds a controller that enqueues events into the persistent
 * repository and hands background work to a job scheduler. sendMetricsEventInteractor pairs that
 * same persistent repository with a remote repository whose HTTP client uses an SSL socket factory
 * built from the subclass's trust manager. Shared pieces such as the logger, the database helper
 * and the persistent repository are built once per locator and reused by every consumer.
 */
package com.vk.push.core.metrics.internal.di

import android.content.Context
import com.vk.push.common.EmptyLogger
import com.vk.push.common.Logger
import com.vk.push.core.metrics.MetricsClient
import com.vk.push.core.metrics.internal.SingleThreadDispatcher
import com.vk.push.core.metrics.internal.data.db.MetricsEventDataBaseHelper
import com.vk.push.core.metrics.internal.data.dto.PersistentMetricsEventDtoFactory
import com.vk.push.core.metrics.internal.data.mapper.PersistentMetricsEventMapper
import com.vk.push.core.metrics.internal.data.network.EndpointProvider
import com.vk.push.core.metrics.internal.data.network.MetricsEventHttpClient
import com.vk.push.core.metrics.internal.data.repository.JobRepeatIntervalRepository
import com.vk.push.core.metrics.internal.data.repository.PersistentMetricsEventRepository
import com.vk.push.core.metrics.internal.data.repository.RemoteMetricsEventRepository
import com.vk.push.core.metrics.internal.data.serializer.MetricsEventSerializer
import com.vk.push.core.metrics.internal.data.serializer.RemoteMetricsEventDtoSerializer
import com.vk.push.core.metrics.internal.data.source.JobRepeatIntervalDataSource
import com.vk.push.core.metrics.internal.data.source.PersistentMetricsEventDataSource
import com.vk.push.core.metrics.internal.data.source.RemoteMetricsEventDataSource
import com.vk.push.core.metrics.internal.domain.EnqueueMetricsEventUseCase
import com.vk.push.core.metrics.internal.domain.GetJobRepeatIntervalUseCase
import com.vk.push.core.metrics.internal.domain.IsolatePoisonMetricsEventUseCase
import com.vk.push.core.metrics.internal.domain.SendMetricsEventBatchUseCase
import com.vk.push.core.metrics.internal.domain.SendMetricsEventInteractor
import com.vk.push.core.metrics.internal.network.ssl.SslSocketFactoryProvider
import com.vk.push.core.metrics.internal.presentation.MetricsClientController
import com.vk.push.core.metrics.internal.presentation.SendMetricsEventJobScheduler
import com.vk.push.core.utils.UuidFactory
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager
import ru.rustore.sdk.reactive.core.Dispatcher

/**
 * Subclasses supply only trustManager and everything else is created here; each lazy value exists
 * once per locator, so every consumer of one locator shares the same instances.
 */
internal abstract class ServiceLocatorCommon protected constructor(private val context: Context) {

    /**
     * Only the lazy sslSocketFactory reads this, so the subclass's initializer has finished before
     * the first access; reading it eagerly in this constructor would see the subclass property
     * before it is set.
     */
    protected abstract val trustManager: X509TrustManager

    private val singleThreadDispatcher: Dispatcher by lazy {
        SingleThreadDispatcher()
    }

    private val logger: Logger by lazy {
        EmptyLogger()
    }

    /**
     * One helper built from the constructor's context; all persistent access goes through it via
     * persistentMetricsEventDataSource.
     */
    private val metricsEventDataBaseHelper: MetricsEventDataBaseHelper by lazy {
        MetricsEventDataBaseHelper(context)
    }

    /**
     * Public as well as used by the repository below, so outside callers and the pipeline read the
     * same data source object.
     */
    val persistentMetricsEventDataSource: PersistentMetricsEventDataSource by lazy {
        PersistentMetricsEventDataSource(
            metricsEventDataBaseHelper = metricsEventDataBaseHelper,
            logger = logger,
        )
    }

    private val persistentMetricsEventDtoFactory: PersistentMetricsEventDtoFactory by lazy {
        PersistentMetricsEventDtoFactory(
            metricsEventSerializer = MetricsEventSerializer(),
            uuidFactory = UuidFactory(),
        )
    }

    /**
     * Gets its own MetricsEventSerializer, separate from the one inside the DTO factory.
     */
    private val persistentMetricsEventMapper: PersistentMetricsEventMapper by lazy {
        PersistentMetricsEventMapper(metricsEventSerializer = MetricsEventSerializer())
    }

    /**
     * Shared by the enqueue use case, the batch sender, the poison isolator and the interactor, so
     * all of them act on one repository instance.
     */
    private val persistentMetricsEventRepository: PersistentMetricsEventRepository by lazy {
        PersistentMetricsEventRepository(
            persistentDataSource = persistentMetricsEventDataSource,
            persistentMetricsEventDtoFactory = persistentMetricsEventDtoFactory,
            persistentMetricsEventMapper = persistentMetricsEventMapper,
            logger = logger,
        )
    }

    private val sslSocketFactory: SSLSocketFactory by lazy {
        SslSocketFactoryProvider.provide(trustManager)
    }

    /**
     * The HTTP client is created inside this initializer and not exposed; it combines the endpoint
     * provider, the DTO serializer, the logger and the SSL socket factory above.
     */
    private val remoteMetricsEventDataSource: RemoteMetricsEventDataSource by lazy {
        val httpClient = MetricsEventHttpClient(
            endpointProvider = EndpointProvider(),
            remoteMetricsEventDtoSerializer = RemoteMetricsEventDtoSerializer(),
            logger = logger,
            internalSslSocketFactory = sslSocketFactory,
        )
        RemoteMetricsEventDataSource(httpClient = httpClient)
    }

    private val remoteMetricsEventRepository: RemoteMetricsEventRepository by lazy {
        RemoteMetricsEventRepository(
            remoteMetricsEventDataSource = remoteMetricsEventDataSource,
        )
    }

    private val sendMetricsEventBatchUseCase: SendMetricsEventBatchUseCase by lazy {
        SendMetricsEventBatchUseCase(
            persistentMetricsEventRepository = persistentMetricsEventRepository,
            remoteMetricsEventRepository = remoteMetricsEventRepository,
        )
    }

    private val isolatePoisonMetricsEventUseCase: IsolatePoisonMetricsEventUseCase by lazy {
        IsolatePoisonMetricsEventUseCase(
            persistentMetricsEventRepository = persistentMetricsEventRepository,
            remoteMetricsEventRepository = remoteMetricsEventRepository,
            logger = logger,
        )
    }

    /**
     * Public so it can be used apart from metricsClient; reading it builds the batch and
     * poison-isolation use cases along with both repositories.
     */
    val sendMetricsEventInteractor: SendMetricsEventInteractor by lazy {
        SendMetricsEventInteractor(
            persistentMetricsEventRepository = persistentMetricsEventRepository,
            sendMetricsEventBatchUseCase = sendMetricsEventBatchUseCase,
            isolatePoisonMetricsEventUseCase = isolatePoisonMetricsEventUseCase,
        )
    }

    /**
     * The data source and repository exist only inside this initializer and are reachable only
     * through the use case.
     */
    private val getJobRepeatIntervalUseCase: GetJobRepeatIntervalUseCase by lazy {
        val jobRepeatIntervalDataSource = JobRepeatIntervalDataSource()
        val jobRepeatIntervalRepository =
            JobRepeatIntervalRepository(jobRepeatIntervalDataSource = jobRepeatIntervalDataSource)
        GetJobRepeatIntervalUseCase(jobRepeatIntervalRepository = jobRepeatIntervalRepository)
    }

    private val sendMetricsEventJobScheduler: SendMetricsEventJobScheduler by lazy {
        SendMetricsEventJobScheduler(
            context = context,
            getJobRepeatIntervalUseCase = getJobRepeatIntervalUseCase,
        )
    }

    val metricsClient: MetricsClient by lazy {
        // The enqueue use case is created inline, so the controller holds the only reference to
        // it.
        val controller = MetricsClientController(
            sendMetricsEventInteractor = sendMetricsEventInteractor,
            enqueueMetricsEventUseCase = EnqueueMetricsEventUseCase(
                persistentMetricsEventRepository = persistentMetricsEventRepository,
            ),
            publisherDispatcher = singleThreadDispatcher,
            backgroundScheduler = sendMetricsEventJobScheduler,
            logger = logger,
        )
        MetricsClient(controller = controller)
    }

    private companion object {
        @Deprecated("Metrics log tag is deprecated")
        const val LOG_TAG = "Metrics"
    }
}
