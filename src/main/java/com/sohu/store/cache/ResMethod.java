/*
 * HTTP method of a request. Downloader sends get as GET and anything else as POST.
 */
package com.sohu.store.cache;

/**
 * 表明请求资源的方式
 */
public enum ResMethod {
	get, post
}
