package com.caltenor.libqvd.example; public class Example { public static void main(String[] a) {} }
