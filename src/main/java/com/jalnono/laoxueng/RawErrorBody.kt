/*
 * Returns a reanalyze response's raw error body as text, or null when there is none.
 */
package com.jalnono.laoxueng

import retrofit2.Response

internal fun rawErrorBody(response: Response<ReanalyzeResponse>): String? {
    return response.errorBody()?.string()
}
