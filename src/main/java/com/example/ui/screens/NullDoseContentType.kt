/*
 * Maps every scheduled dose item to a null content type.
 */
package com.example.ui.screens

import com.example.data.model.ScheduledDoseItem

object NullDoseContentType : Function1<ScheduledDoseItem, Void?> {
    override fun invoke(item: ScheduledDoseItem): Void? = null
}
