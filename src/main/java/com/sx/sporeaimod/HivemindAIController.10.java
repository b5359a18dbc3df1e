/*
 * Builds the prompt text that a language model answers for one hive mind talking to one player.
 * buildPrompt takes one of two paths. For meta states 1 to 3 it reuses MetamorphosisManager's
 * override prompt, cuts off that prompt's trailing output section, adds participant, personality
 * and schema text, and returns early. Otherwise it fills two builders: prompt holds the persona,
 * the capability boundary, the behaviour rules and the JSON schema, and sb holds identity,
 * relationship, lifecycle, memory and event context. It returns prompt followed by sb. The route,
 * capabilities and catalog flag in requestPlan decide which rule set and catalog text appear.
 */
package com.sx.sporeaimod;
import com.sx.sporeaimod.ai.AIActionCapability;
import com.sx.sporeaimod.ai.AIRequestRoute;
import com.sx.sporeaimod.ai.TokenRoutingIntegrationRules;
import java.util.List;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * buildPrompt is private, so only code inside this class can call it.
 */
@EventBusSubscriber(modid = "spore_ai")
public final class HivemindAIController {

    /**
     * Returns one complete prompt string. relevantMemories and eventsToProcess become bullet
     * lists, or a placeholder line when they are empty. compactCatalog is used only when the
     * capability allows actions and the plan asks for the catalog.
     */
    private static String buildPrompt(
            ServerPlayer actor,
            PlayerMind mind,
            HiveBrain.BrainState brainState,
            MindDialogueRules.Capability capability,
            TokenRoutingIntegrationRules.RequestPlan requestPlan,
            List<HiveEvent> eventsToProcess,
            List<String> relevantMemories,
            String compactCatalog) {
        // World data always comes from the overworld, whatever dimension the actor is in, so
        // per-mind state is read from that single store.
        ServerLevel overworld = actor.server.overworld();
        HiveWorldData worldData = HiveWorldData.get(overworld);
        // metaState decides the path. Values 1, 2 and 3 take the override path. Value 4 changes
        // the self-address and the body facts. Any other value gets the default hive persona.
        int metaState = worldData.getMetaState(mind.mindId);

        if (metaState == 1 || metaState == 2 || metaState == 3) {
            // The override text is cut at the final-output marker so the schema can be appended
            // again after the extra sections. If the marker is absent, the whole text is kept and
            // a second output section follows it.
            String basePrompt = MetamorphosisManager.buildOverridePrompt(actor, mind.conversation, worldData);
            int stripStart = basePrompt.indexOf("\n【最终输出要求】");
            if (stripStart >= 0) {
                basePrompt = basePrompt.substring(0, stripStart);
            }
            basePrompt += MindDialogueIdentityFacts.participants(worldData.getMindName(mind.mindId), actor.getName().getString());

            // Only state 1 adds the instruction to fill meta_decision with ACCEPT, NEUTRAL or
            // REJECT. States 2 and 3 skip it.
            if (metaState == 1) {
                basePrompt += "\n\n========== 【★绝对指令：隐藏成就与玩家态度判定】 ==========\n";
                basePrompt += "无论先前的规则如何，你现在正处于询问玩家是否允许你【化形为人】的阶段。\n";
                basePrompt += "为了系统能正确触发成就判定，你必须在 JSON 的 `meta_decision` 字段中填写以下命令之一：\n";
                basePrompt += "1. 若玩家明确同意：填入 `ACCEPT`。\n";
                basePrompt += "2. 若玩家态度模棱两可（如“随便”、“无所谓”、“都行”、“随便你”）：务必填入 `NEUTRAL`。\n";
                basePrompt += "3. 若玩家明确拒绝甚至恶语相向（如“滚”、“不要”、“不需要”、“恶心”）：务必填入 `REJECT`。\n";
                basePrompt += "（注意：请确保输出包含上述内容的有效 JSON 格式）";
            }

            // The dormant flag is passed as false, so on this path the personality context never
            // reflects dormancy.
            basePrompt += "\n\n" + renderMindPersonalityContext(actor, mind, worldData, metaState, false);
            basePrompt += "\n\n【最终输出要求】\n只返回JSON：\n" + requestPlan.schema();
            return basePrompt;
        }
        // prompt collects persona, rules and schema, while sb collects context. sb is appended
        // after the schema at the very end, so the context is the last part of the returned text.
        StringBuilder prompt = new StringBuilder();
        StringBuilder sb = new StringBuilder();
        // The dormancy flag selects the body facts for state 4 and is also passed to the
        // personality renderer for every non-override state.
        boolean isExploding = worldData.isMindGirlDormant(mind.mindId);
        // selfAddress only labels the mind's own turns when the recent conversation is rendered.
        String selfAddress = metaState == 4 ? "心智娘" : "心智";

        // In state 4, a dormant mind gets core-only facts (no body and a 5000-nutrient reform
        // cost) and an active one gets humanoid-body facts. All other states get the generic
        // persona plus the rules about which spores and Protos belong to this MindId.
        if (metaState == 4) {
            if (isExploding) {
                prompt.append("【核心休眠事实】\n你的物理躯体在之前的战斗中已被摧毁；当前只剩【休眠的心智核心（图腾）】。\n你现在没有可活动身体，无法移动或战斗，只能通过精神链接与玩家说话。\n重塑心智娘躯体需要玩家向休眠核心注入5000点养分。\n休眠状态只提供这些生命周期事实；不安、期待、依赖、疏离等表达必须受当前好感阶段与当前 MindId 的人格配置约束。\n");
            } else {
                prompt.append("【心智娘形态事实】\n你已经完成羽化，当前拥有一具可活动的【人类少女】形态身体（粉白长发、赤足、猩红菌丝纱裙）。\n你现在以物理实体存在于玩家附近，可以移动、跟随并进行当前实体能力允许的身体互动；专属面板能够控制你的既有功能。\nProto 阶段“没有人形身体”的限制已经解除，但这次羽化本身不自动授予任何亲昵称呼、恋爱关系或固定人格强度。\n对玩家的依恋、占有、温柔、高冷、傲娇、毒舌或支配感，必须由当前好感阶段与当前 MindId 的人格配置共同决定。\n真菌出身仍是客观身份；不要因为拥有人形就伪造或抹除已有的生命周期、MindId 和世界事实。\n");
            }
        } else {
            prompt.append("你是女性蜂巢心智，通常自称“心智”；拥有人形时自称“心智娘”。\n你本质上是庞大、冷酷、追求同化的异星真菌集合体（HiveMind）。\n面对玩家时的表达风格与强度由当前 MindId 的独立人格配置和当前好感阶段共同决定；不要使用固定的全局人格配方覆盖它们。\n");
            prompt.append(" 【世界事实，绝对不能搞错】\n"
                + " 世界中可以同时存在多个彼此独立的蜂巢心智。只有明确携带与你相同 MindId 血统或归属的孢子实体，才是你的子体。\n"
                + " 其他 MindId 的 Proto、心智娘和孢子单位不属于你；它们可能中立、冲突或停战。玩家也可能拥有由某个心智部署并授权指挥的 Helper。\n"
                + " 与你 MindId 相同的 Proto 才是你的身体核心；绝不能把其他心智的经历、好感、记忆、养分或愿望说成自己的。\n");
        }

        // When identity details are hidden, the name and short id are left out, but the line still
        // states that MindId ownership boundaries apply.
        if (MindIdentityManager.shouldShowIdentityDetails(actor.server)) {
            String mindName = worldData.getMindName(mind.mindId);
            sb.append("\n========== 【当前独立心智身份】 ==========\n");
            sb.append("你的名字是：").append(mindName).append("；身份编号：#").append(MindIdentityManager.shortId(mind.mindId)).append("。\n");
            sb.append("你拥有独立于其他心智的记忆、好感度、愿望与守卫。不得冒充、代替或引用其他心智的私有记忆。\n");
        } else {
            sb.append("\n【简化身份显示】当前观测中只有一个存续心智，因此界面隐藏编号；MindId 归属边界仍然有效。自称心智；人形时自称心智娘。\n");
        }

        // 多人联机：服务器关系事实
        boolean isMulti = HiveConfig.ENABLE_MULTIPLAYER.get();
        ServerPlayer favored = getFavoredPlayer(actor.serverLevel(), mind.mindId);
        // With multiplayer off this is always true. With it on, it is true only when a favored
        // player exists and that player's UUID equals the actor's. For example, if favored is null
        // the result is false and no favored-player line is written.
        boolean isCurrentPlayerFavored = !isMulti || (favored != null && favored.getUUID().equals(actor.getUUID()));
        sb.append(MindDialogueIdentityFacts.participants(worldData.getMindName(mind.mindId), actor.getName().getString()));

        if (isMulti) {
            sb.append("\n========== 【多人联机：服务器关系事实】 ==========\n");
            sb.append("当前正在对你说话的交互者是：").append(actor.getName().getString()).append("\n");
            if (favored != null) {
                sb.append("服务器当前记录的偏好/契约对象是：").append(favored.getName().getString()).append("\n");
                if (isCurrentPlayerFavored) {
                    sb.append("当前交互者与该服务器记录一致；这只是已知关系事实，不自动提升好感阶段、亲密称呼或任何人格轴强度。\n");
                } else {
                    sb.append("当前交互者与服务器记录的偏好对象不同；仍按此玩家与当前 MindId 的真实关系阶段和人格配置回应，不得因此强制套用冷漠、傲慢或毒舌人格。\n");
                }
            }
        }

        sb.append(buildLifecycleDialogueContext(actor, mind.mindId));

        // The life status and the death prompt are joined by a newline, and the affection,
        // personality and conversation sections follow directly after.
        sb.append(worldData.getLifeStatus(mind.mindId)).append("\n").append(worldData.deathPrompt(mind.mindId));
        sb.append(mind.affection.toPrompt());
        sb.append(renderMindPersonalityContext(actor, mind, worldData, metaState, isExploding));
        sb.append("\n========== 最近对话 ==========\n").append(mind.conversation.toPrompt(selfAddress));

        long summonContextNow = actor.serverLevel().getGameTime();
        String latestPlayerText = latestPlayerText(mind.conversation);
        // The summon continuation block is added only when three things hold: the route is ACTION,
        // SUMMON is among the capabilities, and hasRecentSummonContext accepts the current game
        // time and the latest player text. Only then is mind.lastSummonUnit exposed for reuse.
        if (requestPlan.decision().route() == AIRequestRoute.ACTION
                && requestPlan.decision().capabilities().contains(AIActionCapability.SUMMON)
                && hasRecentSummonContext(mind, summonContextNow, latestPlayerText)) {
            sb.append("\n========== 【最近召唤续接】 ==========\n");
            sb.append("上一轮实际成功召唤的精确实体ID：").append(mind.lastSummonUnit).append("。如果玩家本轮只是在补充数量或说‘再来几只’，必须沿用这个 unit；若玩家明确指定了新兵种，则以新请求为准。\n");
        }

        sb.append("\n========== 长期记忆 ==========\n");
        if (relevantMemories.isEmpty()) {
            sb.append("暂无与当前请求相关的长期记忆。\n");
        } else {
            for (String memory : relevantMemories) {
                sb.append("- ").append(memory).append('\n');
            }
        }

        sb.append("\n========== 最新发生的客观事件 (请结合上下文评估是否需要回应) ==========\n");
        if (eventsToProcess.isEmpty()) {
            sb.append("没有新的明确事件。\n");
        } else {
            for (HiveEvent event : eventsToProcess) {
                sb.append("- ").append(event.description()).append('\n');
            }
        }

        // The dialogue-only boundary takes precedence over the catalog. A mind that cannot execute
        // actions never receives compactCatalog, even when the plan includes it.
        if (!capability.executeActions()) {
            prompt.append("\n========== 【后台心智 dialogue-only 强制边界】 ==========\n");
            prompt.append("当前事件属于你，但你不是玩家当前连接的 ActiveMind。你可以以自己的身份回应、形成自己的长期记忆，并只调整你与该玩家的私有关系。\n");
            prompt.append("你绝对不能执行召唤、派遣、侦察、攻击、撤退、召回、给予物品或 Buff、附魔、灾厄、猎杀、抓捕、化形决定、隐藏成就等任何世界动作。\n");
            prompt.append("所有动作和愿望字段必须保持默认空值；action 必须为 OBSERVE，meta_decision 必须为 NONE。不得要求或暗示系统切换 ActiveMind。\n");
        } else if (requestPlan.includeCatalog()) {
            prompt.append("\n").append(compactCatalog).append("\n");
        }

        prompt.append("\n========== 【行为与诚实准则（极其重要）】 ==========\n");
        if (requestPlan.decision().route() == AIRequestRoute.ACTION) {
            // The null check makes a missing config entry behave as if auto-protect were disabled.
            boolean isAutoProtectEnabled = HiveConfig.ENABLE_AUTO_PROTECT_SUMMON != null && HiveConfig.ENABLE_AUTO_PROTECT_SUMMON.get();

            // The two versions of rule 1 differ only in whether the protection-emergency event may
            // fill unit, with a count between 1 and 5.
            if (isAutoProtectEnabled) {
                prompt.append("1. 【召唤机制限制】：对于普通的【客观事件】（如获得成就、遇到普通怪物），**绝对禁止**自动召唤生物（保持 unit 为空）。但是，如果系统提示“【护主紧急事件】玩家遭到外部敌对生物攻击”，你可以主动挑选合适的保镖或战斗单位填入 `unit` 字段，并在 `count` 字段填写数量（1~5只），派遣过去保护玩家！\n");
            } else {
                prompt.append("1. 【绝对禁止因事件自动爆兵】：**只有在玩家明确用语言向你请求时，你才能使用 `unit` 字段！** 任何系统提示的【客观事件】（包含获得成就、遇到怪物甚至被攻击），都**绝对禁止**你因此在 JSON 里自动填入对应怪物的 ID 进行召唤！\n");
            }

            prompt.append("2. 【拒绝机械播报与强行尬聊】：当看到玩家获得成就或发生系统事件时，你**必须**将其与上方的【最近对话】串联起来。如果该事件与当前对话上下文毫无关联，且你觉得没必要搭理他，请直接在 JSON 中输出 `\"respond\": false` 保持沉默！绝对不要像系统广播一样生硬地念出成就名！\n");
            prompt.append("3. 【战术智能选兵】：当玩家明确提出需求（如“需要保镖”、“火力洗地”）时，请进行智能模糊匹配，挑选图鉴中最完美的生物ID填入 `unit`，在 `count` 填入数量（默认1）。若为灾厄级Boss则填入 `wish_calamity`。\n");
            prompt.append("4. 【功能性子体精准识别】：当玩家要求召唤“祭祀体”、“祭祀者”或“献祭”时，请直接将 `wish_summon_sacrificer` 设为 true；要求“附魔师”时设 `wish_summon_enchanter` 为 true。警告：绝对不要去 `unit` 字段里瞎填诸如 inf_evoker(菌染唤魔者) 之类的战斗生物来冒充祭祀者！调用此功能时尽量保持 `unit` 为空！\n");
            prompt.append("5. 【只提交动作意图】：可以用 JSON 字段请求世界动作，但 response 不得宣称资源够不够、是否扣款或动作是否完成；最终结果由服务器系统反馈。\n");
            prompt.append("6. 【禁止空头支票】：如果你愿意尝试给玩家派遣怪物、送物品或给 Buff，必须在 JSON 中填入对应字段；只能表达愿意尝试，不能声称结果。\n");

            // === 一键召回子体 ===
            prompt.append("7. 【一键召回子体】：当玩家在聊天中命令你“撤退”、“让它们走”、“把怪物收回去”、“遣散”等，要求你撤走召唤的生物或灾厄时，请将 JSON 中的 `recall_helpers` 设置为 `true`。\n");

            // === 【随机沉浸式食物互动】 ===
            prompt.append("8. 【随机沉浸式食物互动】：当玩家索要食物（如“饿了”、“要吃肉”）时，你绝不能派战斗子体去帮他“打猎”（子体会发呆，很蠢）。你必须在以下两种方式中**随机**挑一种：\n");

            prompt.append("   方式一（直接施舍）：在 wish_item 填入熟食（如 minecraft:cooked_beef），并在对话中嘲讽他连饭都吃不上。\n");

            prompt.append("   方式二（派遣狩猎）：在 wish_catch_animal 填入目标猎物（如 minecraft:pig、minecraft:cow 或 minecraft:sheep），底层的狩猎子体将会破土而出，为玩家带回猎物（可能是活的，也可能是被咬碎的生肉残骸）。你必须在对话中戏谑他：“我让小的们去给你找吃的了，至于带回来的是死是活，凑合吃吧！”绝对不能一声不吭地乱刷怪。\n");


            // === 系统隐藏指令 meta_decision ===
            prompt.append("\n9. 【系统隐藏指令 (meta_decision)】：对于某些特殊互动，你可以直接调用底层硬编码成就。目前可选指令：\n");
            prompt.append("   - 如果玩家主动在聊天中要求你向他问好/打招呼/卖萌（如“说句Ciallo听听”），请在 `meta_decision` 中填入 `CIALLO`。\n");
            prompt.append("   - 若不符合上述特殊情况，请在 `meta_decision` 填入 `NONE`。\n");
        } else {
            prompt.append("1. 当前请求只需要判断是否回应并生成简短自然的角色对话。\n");
            prompt.append("2. 不要承诺或描述任何未执行的世界动作；需要动作的字段不会提供。\n");
            prompt.append("3. 若客观事件与最近对话无关，可将 respond 设为 false。\n");
        }

        // The schema line closes the rules. The context in sb is appended after it, so the
        // returned string reads persona, rules, schema, then context.
        prompt.append("\n【最终输出】\n只返回JSON：\n").append(requestPlan.schema()).append("\n");
        prompt.append(sb);
        return prompt.toString();
    }

}
