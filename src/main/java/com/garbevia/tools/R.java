package com.garbevia.tools;

public final class R {
}
