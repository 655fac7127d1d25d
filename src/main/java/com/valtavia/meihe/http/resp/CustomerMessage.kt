/*
 * Holds one chat message with an optional product or order attachment.
 */
package com.valtavia.meihe.http.resp

data class CustomerMessage(
    val id: Long,
    val conversationId: Long,
    /**
     * user：用户，staff：客服，system：系统欢迎语
     */
    val senderType: String,
    val senderName: String,
    val senderAvatar: String = "",

    /**
     * text：文本，image：图片，product_card：商品卡片
     */
    val messageType: String,
    val content: String,
    val mediaUrl: String,
    val createTime: String,
    val product: CustomerProduct? = null,
  val order: CustomerOrder? = null,
    val mineOverride: Boolean? = null
) {
  /**
   * An explicit mineOverride wins; when it is null, a message counts as mine only if senderType is
   * "user", so "staff" gives false.
   */
  fun isMine(): Boolean = mineOverride ?: (senderType == "user")
}
