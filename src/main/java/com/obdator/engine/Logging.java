package com.obdator.engine;

/** The engine's name for the program's log, com.obdator.security.Log. */
public final class Logging extends com.obdator.security.Log
{
}
