package com.sx.sporeaimod;

import java.util.UUID;

/** A war between one unordered pair of minds, stored with the smaller UUID first. */
public record WarCampaignRecord(UUID firstMindId, UUID secondMindId, long startedAt) {
}
