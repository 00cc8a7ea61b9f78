package com.lorvorio.onwardssdk.bean;

/**
 * The server's answer to a report. Nothing reads it.
 */
public class NormalBean {
}
