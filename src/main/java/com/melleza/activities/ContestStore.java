package com.melleza.activities;

import app.model.Property;

import java.util.ArrayList;

/**
 * Hands the contest's offer list and the selected offer from one contest screen to the next.
 */
public class ContestStore {

    private static ArrayList offers;
    private static Property selectedOffer;

    public static ArrayList getOffers() {
        return offers;
    }

    public static void setOffers(ArrayList offers) {
        ContestStore.offers = offers;
    }

    public static Property getSelectedOffer() {
        return selectedOffer;
    }

    public static void setSelectedOffer(Property selectedOffer) {
        ContestStore.selectedOffer = selectedOffer;
    }
}
