package com.vk.push.core.remote.config.omicron.fingerprint;

import java.util.Map;

/**
 * Часть отпечатка клиента для Omicron: кладёт свои параметры в общую карту, по которой подбираются
 * эксперименты.
 */
public interface OmicronFingerprint {

    /**
     * Добавляет параметры в {@code result}; чужие ключи не трогает.
     */
    void collect(Map<String, Object> result);
}
