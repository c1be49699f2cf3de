package com.vk.push.core.feature

/**
 * How the app that holds the push connection is chosen among the apps with the SDK; empty means
 * the SDK's built-in mode.
 */
val masterElectionMode = Feature(key = "master_election_mode", defaultValue = "")

/**
 * Seconds a bind to the host app is kept.
 */
val bindToHostSec = Feature(key = "bind_to_host_sec", defaultValue = 60L)

/**
 * Seconds between two polls of the HTTP transport.
 */
val httpPollIntervalSec = Feature(key = "http_poll_interval_sec", defaultValue = 900L)

/**
 * Lets background workers run without first checking that the network is up.
 */
val skipWorkerNetworkCheck = Feature(key = "skip_worker_network_check", defaultValue = false)

/**
 * Least seconds between two runs of the on-demand-only HTTP fallback; read only while
 * [OnDemandOnlyFallbackToggle] is on.
 */
val onDemandOnlyFallbackMinIntervalSec =
    Feature(key = "on_demand_only_fallback_min_interval_sec", defaultValue = 3_600L)
