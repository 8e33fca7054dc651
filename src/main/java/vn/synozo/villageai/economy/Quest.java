/*
 * Base for village quests: it holds the quest's identity, owning village, optional assigned
 * player, text, emerald reward, deadline and status. Acceptance, progress, completion checks and
 * rewards are left to subclasses. Each instance gets a random ID, starts ACTIVE and expires three
 * days after construction unless the deadline is reset.
 */
package vn.synozo.villageai.economy;

import java.time.LocalDateTime;
import java.util.UUID;

import org.bukkit.entity.Player;

public abstract class Quest {
    public enum QuestStatus { ACTIVE, IN_PROGRESS, COMPLETED, FAILED, ABANDONED }

    protected UUID questId;
    protected UUID villageId;
    /**
     * This stays null until setPlayerUUID is called; the constructor does not set it.
     */
    protected UUID playerUUID;
    protected String title;
    protected String description;
    protected int reward;
    protected LocalDateTime deadline;
    protected QuestStatus status = QuestStatus.ACTIVE;

    public Quest(UUID villageId, String title, String description, int reward) {
        this.questId = UUID.randomUUID();
        this.villageId = villageId;
        this.title = title;
        this.description = description;
        this.reward = reward;
        this.deadline = LocalDateTime.now().plusDays(3);
    }

    public abstract void onAccept(Player player);
    public abstract void onProgress(Player player);
    public abstract boolean isCompleted(Player player);
    public abstract void onReward(Player player);

    public UUID getQuestId() { return questId; }
    public UUID getVillageId() { return villageId; }
    public UUID getPlayerUUID() { return playerUUID; }
    public void setPlayerUUID(UUID id) { this.playerUUID = id; }
    public String getTitle() { return title; }
    public String getDescription() { return description; }
    public int getReward() { return reward; }
    public LocalDateTime getDeadline() { return deadline; }
    public void setDeadline(LocalDateTime d) { this.deadline = d; }
    public QuestStatus getStatus() { return status; }
    public void setStatus(QuestStatus s) { this.status = s; }
    /**
     * Expiry is strict: at exactly the deadline the quest still counts as live.
     */
    public boolean isExpired() { return LocalDateTime.now().isAfter(deadline); }

    @Override
    public String toString() {
        return String.format("Quest[%s - %s (%d emeralds) - %s]", title, description, reward, status);
    }
}
