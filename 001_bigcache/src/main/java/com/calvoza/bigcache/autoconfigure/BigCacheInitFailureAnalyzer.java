/*
 * Turns a BigCacheInitializeException found in a failed Spring Boot startup into a failure report.
 * The exception's message becomes the description and its getAction() text becomes the suggested
 * action.
 */
package com.calvoza.bigcache.autoconfigure;

import com.calvoza.bigcache.client.BigCacheInitializeException;

import org.springframework.boot.diagnostics.AbstractFailureAnalyzer;
import org.springframework.boot.diagnostics.FailureAnalysis;

public class BigCacheInitFailureAnalyzer extends AbstractFailureAnalyzer<BigCacheInitializeException> {

    @Override
    protected FailureAnalysis analyze(Throwable rootFailure, BigCacheInitializeException cause) {
        return new FailureAnalysis(cause.getMessage(), cause.getAction(), cause);
    }

}
