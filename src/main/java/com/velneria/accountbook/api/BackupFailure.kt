package com.velneria.accountbook.api

/**
 * A backup call the server refused: the HTTP code (401 also stands for "no account set") and the
 * message to show.
 */
interface BackupFailure {
    val code: Int
    /**
     * Text ready to show as it is; the default onFail of BackupError puts it in a toast.
     */
    val errorMessage: String
}
