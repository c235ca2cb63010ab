/*
 * Result holder pairing a numeric code with a JSON data object, both flagged non-null.
 */
package uts.sdk.modules.mmRecorder

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSObject

open class TswLuyinUtsResult(
    @JsonNotNull
    open var code: Number,
    @JsonNotNull
    open var data: UTSJSONObject
) : UTSObject()
