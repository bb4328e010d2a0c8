package com.flipkart;

import static org.junit.Assert.*;

import org.junit.Test;

public class HomeTest extends AppTest {
    @Test
    public void choosingALanguageShowsItsHome() {
        launchWithLanguage("Hindi");
        device.settle(1000);
        System.out.println("SCREEN:\n" + screen(page));
        System.out.println(device.server.requests());
    }
}
