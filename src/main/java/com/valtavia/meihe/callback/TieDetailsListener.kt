/*
 * Declares three action callbacks: back, delete, and follow with a type and two ids.
 */
package com.valtavia.meihe.callback

interface TieDetailsListener {

  fun onTieBackAction()

   fun onDeleteAction()

   fun onFollowAction(type: Int, targetId: Int ,replyUid: Int )

}
