package com.mivaza.app

/** 通用命名请求：[title] 为标题，[initial] 为预填文本，确认时回调 [onConfirm] */
internal data class NamingRequest(val title: String, val initial: String, val onConfirm: (String) -> Unit)
