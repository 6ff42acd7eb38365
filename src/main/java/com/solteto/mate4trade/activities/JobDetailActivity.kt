package com.solteto.mate4trade.activities

/**
 * Log tag for this file.
 */
private const val TAG = "#mainJobDAct"
