/*
 * Adds nothing to BaseController and inherits its POST-and-callback request method unchanged.
 */
package com.valtavia.meihe.controller

class CommentController : BaseController()
