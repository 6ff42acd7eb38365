/*
 * Holds one training item's id, title, link, description and update time, and prints as its title
 * alone.
 */
package com.solteto.mate4trade.models

data class TrainingData(val id: String, val title: String, val web_link: String,
                   val description: String, val updated_at: String){

    override fun toString(): String {
        return title
    }
}
