/*
 * Holds one conversation's customer, status, preview, unread count and assigned staff details.
 */
package com.valtavia.meihe.ui.act.customer

data class StaffConversation(val id: Long, val customerName: String, val avatar: String, val status: String, val preview: String, val unread: Int, val currentStaffId: Int, val currentStaffName: String)
