/*
 * Models one trade listing that moves between OPEN, IN_SESSION and CLOSED, has a fixed ten-minute
 * expiry, and keeps a per-player map of rejoin deadlines. Callers check entry through canJoin or
 * getJoinDeniedReason. startSession then locks the listing to one buyer, and unlockListing or
 * close releases it. banPlayer and addLeaveCooldown write into the same deadline map, and isBanned
 * prunes lapsed entries as it reads them. save and load round-trip every field through NBT,
 * leaving out null session IDs, an empty icon and an empty ban map.
 */
package com.example.examplemod.trade;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

public class TradeListing {
    /**
     * 600,000 ms. It is added to the creation time once in the constructor, so the expiry never
     * moves after creation.
     */
    private static final long LISTING_DURATION_MS = 10 * 60 * 1000; // 10분
    /**
     * 300,000 ms, written by banPlayer.
     */
    private static final long REJOIN_BAN_DURATION_MS = 5 * 60 * 1000; // 5분 (재입장 금지)
    /**
     * 60,000 ms, written by addLeaveCooldown into the same map that banPlayer uses.
     */
    private static final long LEAVE_COOLDOWN_DURATION_MS = 60 * 1000; // 1분 (나가기 후 재입장 금지)
    
    /**
     * State alone does not reflect expiry: an OPEN listing past expiresAtMs stays OPEN until
     * unlockListing or close runs, so the join checks also call isExpired.
     */
    public enum ListingState {
        OPEN,        // 열림 - 참여 가능
        IN_SESSION,  // 세션 중 - 잠김
        CLOSED       // 닫힘 - 만료 또는 종료됨
    }
    
    private final UUID listingId;
    private final UUID listerId;
    private final String listerName;
    private final String name;
    private final String description;
    private final ItemStack iconStack;
    private final long createdAtMs;
    private final long expiresAtMs;
    
    private ListingState state;
    private UUID currentSessionId;  // 현재 진행 중인 세션 ID
    private UUID activeBuyerId;     // 현재 세션에 참여 중인 구매자 ID
    private UUID preparationSessionId;  // 준비 단계 세션 ID
    /**
     * Holds absolute wall-clock deadlines in epoch milliseconds. An entry at or past its deadline
     * counts as no ban and is removed when isBanned reads it.
     */
    private final Map<UUID, Long> rejoinBanUntilMs;  // 플레이어별 재입장 금지 만료 시간
    
    public TradeListing(UUID listerId, String listerName, String name, String description, ItemStack iconStack) {
        this.listingId = UUID.randomUUID();
        this.listerId = listerId;
        this.listerName = listerName;
        this.name = name;
        this.description = description;
        // The stack is copied so later changes to the caller's stack don't alter the stored icon,
        // and getIconStack copies again on the way out.
        this.iconStack = iconStack.copy();
        this.createdAtMs = System.currentTimeMillis();
        // For example, a listing created at 1,000,000 ms expires at 1,600,000 ms.
        this.expiresAtMs = createdAtMs + LISTING_DURATION_MS;
        this.state = ListingState.OPEN;
        this.currentSessionId = null;
        this.activeBuyerId = null;
        this.preparationSessionId = null;
        this.rejoinBanUntilMs = new HashMap<>();
    }
    
    // 로드용 private 생성자
    private TradeListing(UUID listingId, UUID listerId, String listerName, String name, String description, 
                         ItemStack iconStack, long createdAtMs, long expiresAtMs, ListingState state, 
                         UUID currentSessionId, UUID activeBuyerId, UUID preparationSessionId, Map<UUID, Long> rejoinBanUntilMs) {
        // Used only by load, which takes the stack and map as given without copying, so the loaded
        // instance owns them.
        this.listingId = listingId;
        this.listerId = listerId;
        this.listerName = listerName;
        this.name = name;
        this.description = description;
        this.iconStack = iconStack;
        this.createdAtMs = createdAtMs;
        this.expiresAtMs = expiresAtMs;
        this.state = state;
        this.currentSessionId = currentSessionId;
        this.activeBuyerId = activeBuyerId;
        this.preparationSessionId = preparationSessionId;
        this.rejoinBanUntilMs = rejoinBanUntilMs;
    }
    
    /**
     * 준비 단계 세션 ID 가져오기
     */
    public UUID getPreparationSessionId() {
        return preparationSessionId;
    }
    
    /**
     * 준비 단계 세션 설정
     */
    public void setPreparationSession(UUID sessionId) {
        // Stored apart from state: no other method here reads it, and close and unlockListing
        // leave it as it is.
        this.preparationSessionId = sessionId;
    }
    
    public UUID getListingId() { return listingId; }
    public UUID getListerId() { return listerId; }
    public String getListerName() { return listerName; }
    public String getName() { return name; }
    public String getDescription() { return description; }
    public ItemStack getIconStack() { return iconStack.copy(); }
    public long getCreatedAtMs() { return createdAtMs; }
    public long getExpiresAtMs() { return expiresAtMs; }
    public ListingState getState() { return state; }
    public UUID getCurrentSessionId() { return currentSessionId; }
    public UUID getActiveBuyerId() { return activeBuyerId; }
    
    public boolean isExpired() {
        // Uses >=, so a listing counts as expired at exactly expiresAtMs.
        return System.currentTimeMillis() >= expiresAtMs;
    }
    
    public long getRemainingTimeMs() {
        // Clamped at zero, so an expired listing reports 0 rather than a negative value.
        return Math.max(0, expiresAtMs - System.currentTimeMillis());
    }
    
    public boolean isLocked() {
        // Needs both IN_SESSION and a non-null buyer, so IN_SESSION with a null buyer does not
        // count as locked.
        return state == ListingState.IN_SESSION && activeBuyerId != null;
    }
    
    /**
     * 플레이어가 이 리스팅에 재입장 금지 상태인지 확인
     */
    public boolean isBanned(UUID playerId) {
        Long banUntil = rejoinBanUntilMs.get(playerId);
        if (banUntil == null) return false;
        // Lapsed entries are dropped here, so the map only shrinks as bans are queried and this
        // check changes state.
        if (System.currentTimeMillis() >= banUntil) {
            // 금지 만료 - 제거
            rejoinBanUntilMs.remove(playerId);
            return false;
        }
        return true;
    }
    
    /**
     * 재입장 금지 남은 시간 (ms)
     */
    public long getRemainingBanTimeMs(UUID playerId) {
        Long banUntil = rejoinBanUntilMs.get(playerId);
        if (banUntil == null) return 0;
        // Unlike isBanned, this does not prune, and it returns 0 for a lapsed entry.
        return Math.max(0, banUntil - System.currentTimeMillis());
    }
    
    /**
     * Also requires state OPEN, so a CLOSED or IN_SESSION listing refuses entry even when isLocked
     * is false.
     */
    public boolean canJoin(UUID playerId) {
        // 판매자 본인이 아니고, 열린 상태이며, 잠기지 않았고, 재입장 금지가 아닌 경우
        return state == ListingState.OPEN 
            && !listerId.equals(playerId) 
            && !isExpired()
            && !isLocked()
            && !isBanned(playerId);
    }
    
    /**
     * 입장 거부 사유 반환 (null이면 입장 가능)
     */
    public String getJoinDeniedReason(UUID playerId) {
        // The checks run in a fixed order and the first match wins, so a seller opening their own
        // expired listing gets the self-join message.
        if (listerId.equals(playerId)) {
            return "Cannot join your own listing";
        }
        if (isExpired()) {
            return "Listing has expired";
        }
        if (state == ListingState.CLOSED) {
            return "Listing is closed";
        }
        if (isLocked()) {
            return "Listing is in active session";
        }
        if (isBanned(playerId)) {
            // Integer division truncates, so 59,500 ms left shows as "wait 59s".
            long remaining = getRemainingBanTimeMs(playerId) / 1000;
            return "Kicked - wait " + remaining + "s to rejoin";
        }
        return null;
    }
    
    // 세션 시작 - 리스팅을 잠금
    public void startSession(UUID sessionId, UUID buyerId) {
        // State and buyer are set together, so isLocked becomes true whenever buyerId is non-null;
        // any earlier session and buyer are overwritten.
        this.state = ListingState.IN_SESSION;
        this.currentSessionId = sessionId;
        this.activeBuyerId = buyerId;
    }
    
    // 세션 종료 - 리스팅을 다시 열기
    public void unlockListing() {
        this.currentSessionId = null;
        this.activeBuyerId = null;
        // A session that ends after the ten-minute expiry closes the listing instead of reopening
        // it.
        if (!isExpired()) {
            this.state = ListingState.OPEN;
        } else {
            this.state = ListingState.CLOSED;
        }
    }
    
    /**
     * 플레이어 재입장 금지 설정 (5분)
     */
    public void banPlayer(UUID playerId) {
        // Replaces any deadline already stored for this player with now plus five minutes.
        rejoinBanUntilMs.put(playerId, System.currentTimeMillis() + REJOIN_BAN_DURATION_MS);
    }
    
    /**
     * 플레이어 자발적 퇴장 - 1분 쿨다운 적용
     */
    public void addLeaveCooldown(UUID playerId) {
        // Because this writes into the same map as banPlayer, isBanned and getJoinDeniedReason
        // treat a cooldown exactly like a kick and report it with the same message.
        rejoinBanUntilMs.put(playerId, System.currentTimeMillis() + LEAVE_COOLDOWN_DURATION_MS);
    }
    
    /**
     * Unlike unlockListing, this closes regardless of expiry, and it keeps preparationSessionId
     * and the ban map.
     */
    public void close() {
        this.state = ListingState.CLOSED;
        this.currentSessionId = null;
        this.activeBuyerId = null;
    }
    
    public CompoundTag save(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("listingId", listingId);
        tag.putUUID("listerId", listerId);
        tag.putString("listerName", listerName);
        tag.putString("name", name);
        tag.putString("description", description);
        
        // An empty icon is not written, and load then falls back to ItemStack.EMPTY.
        if (!iconStack.isEmpty()) {
            tag.put("iconStack", iconStack.save(registries));
        }
        
        tag.putLong("createdAtMs", createdAtMs);
        tag.putLong("expiresAtMs", expiresAtMs);
        // Stored by enum name for load to read back with valueOf, so renaming a constant breaks
        // saved data.
        tag.putString("state", state.name());
        
        if (currentSessionId != null) {
            tag.putUUID("currentSessionId", currentSessionId);
        }
        if (activeBuyerId != null) {
            tag.putUUID("activeBuyerId", activeBuyerId);
        }
        if (preparationSessionId != null) {
            tag.putUUID("preparationSessionId", preparationSessionId);
        }
        
        // 재입장 금지 목록 저장
        if (!rejoinBanUntilMs.isEmpty()) {
            ListTag banList = new ListTag();
            for (var entry : rejoinBanUntilMs.entrySet()) {
                CompoundTag banTag = new CompoundTag();
                banTag.putUUID("playerId", entry.getKey());
                banTag.putLong("banUntil", entry.getValue());
                banList.add(banTag);
            }
            tag.put("rejoinBans", banList);
        }
        
        return tag;
    }
    
    public static TradeListing load(CompoundTag tag, HolderLookup.Provider registries) {
        UUID listingId = tag.getUUID("listingId");
        UUID listerId = tag.getUUID("listerId");
        String listerName = tag.getString("listerName");
        String name = tag.getString("name");
        String description = tag.getString("description");
        
        ItemStack iconStack = ItemStack.EMPTY;
        if (tag.contains("iconStack")) {
            // ItemStack.parse yields an empty Optional when the tag does not decode, which also
            // maps to EMPTY.
            iconStack = ItemStack.parse(registries, tag.getCompound("iconStack")).orElse(ItemStack.EMPTY);
        }
        
        long createdAtMs = tag.getLong("createdAtMs");
        long expiresAtMs = tag.getLong("expiresAtMs");
        // valueOf throws IllegalArgumentException if the stored name matches no constant.
        ListingState state = ListingState.valueOf(tag.getString("state"));
        
        UUID currentSessionId = null;
        // The contains guards are needed because save leaves out null IDs instead of storing them.
        if (tag.contains("currentSessionId")) {
            currentSessionId = tag.getUUID("currentSessionId");
        }
        UUID activeBuyerId = null;
        if (tag.contains("activeBuyerId")) {
            activeBuyerId = tag.getUUID("activeBuyerId");
        }
        UUID preparationSessionId = null;
        if (tag.contains("preparationSessionId")) {
            preparationSessionId = tag.getUUID("preparationSessionId");
        }
        
        // 재입장 금지 목록 로드
        Map<UUID, Long> rejoinBanUntilMs = new HashMap<>();
        if (tag.contains("rejoinBans")) {
            ListTag banList = tag.getList("rejoinBans", Tag.TAG_COMPOUND);
            for (int i = 0; i < banList.size(); i++) {
                CompoundTag banTag = banList.getCompound(i);
                UUID playerId = banTag.getUUID("playerId");
                long banUntil = banTag.getLong("banUntil");
                // 만료되지 않은 것만 로드
                if (banUntil > System.currentTimeMillis()) {
                    rejoinBanUntilMs.put(playerId, banUntil);
                }
            }
        }
        
        // The saved expiry and state are kept as they are: an OPEN listing that expired while
        // unloaded loads as OPEN and is refused only through the isExpired checks.
        return new TradeListing(listingId, listerId, listerName, name, description, iconStack,
                createdAtMs, expiresAtMs, state, currentSessionId, activeBuyerId, preparationSessionId, rejoinBanUntilMs);
    }
}
