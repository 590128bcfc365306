package com.example.itbgac

import androidx.appcompat.app.AppCompatActivity

/** The main screen that every path of the splash leads to; the code gives it no content. */
class MainActivity : AppCompatActivity()
