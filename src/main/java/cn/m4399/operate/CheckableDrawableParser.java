package cn.m4399.operate;
