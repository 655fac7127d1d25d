package com.valtavia.meihe.callback

import com.valtavia.meihe.base.IProCallback
import org.json.JSONException

interface IRequestCallback : IProCallback {

  @Throws(JSONException::class)
  fun onRequestSuccess(msg: String, response: String)

  /** Default does nothing, for implementers that have nothing to do on an error reply. */
  fun onRequestError(response: String) {}

  /**
   * Default does nothing, so implementers override it only when they need work after success or
   * error.
   */
  fun onRequestFinish() {}
}
