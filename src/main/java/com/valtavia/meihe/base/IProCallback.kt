/*
 * Declares an interface with no members, so implementing it requires no methods.
 */
package com.valtavia.meihe.base

interface IProCallback {
}
