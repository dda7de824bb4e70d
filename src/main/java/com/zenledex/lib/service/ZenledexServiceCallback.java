package com.zenledex.lib.service;

/**
 * Has no methods. It only bounds the callback type parameter of ZenledexService.
 */
public interface ZenledexServiceCallback {

}
