// Stand-in for the uni-app UTS runtime (not served by any registry): the error type of a fail callback.
package io.dcloud.uniapp

interface IUniError {
    var errCode: Number
}
