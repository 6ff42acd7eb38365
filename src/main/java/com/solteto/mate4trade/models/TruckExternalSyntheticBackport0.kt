/*
 * Declares an empty class with no properties or behaviour.
 */
package com.solteto.mate4trade.models

class TruckExternalSyntheticBackport0
